/*
 * Supplies hero tiles to an AdapterView by inflating item_hero rows or reusing recycled ones. At
 * most one hero is shown as selected, with its own background, a check mark and a 1.06 scale. The
 * selection lives in the adapter and changes only through setSelected, which redraws the tiles. A
 * tap only reports the hero and its row to onPick, so the caller must call setSelected to move the
 * highlight. Tile size and corner radius are read once and passed to HeroImageLoader for each row.
 */
package com.velnelor.tracewriter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

class HeroGridAdapter(
    private val context: Context,
    private val heroes: List<Hero>,
    selectedHeroId: Long?,
    private val onPick: (Hero, View) -> Unit
) : BaseAdapter() {

    /**
     * The constructor value is copied into a mutable field so setSelected can replace it later.
     */
    private var selectedHeroId: Long? = selectedHeroId
    private val inflater = LayoutInflater.from(context)
    private val tileSizePx = context.resources.getDimensionPixelSize(R.dimen.hero_tile_size)
    private val imageCornerPx = context.resources.getDimension(R.dimen.hero_tile_image_corner)

    override fun getCount(): Int = heroes.size

    override fun getItem(position: Int): Hero = heroes[position]

    override fun getItemId(position: Int): Long = heroes[position].id

    fun setSelected(heroId: Long?) {
        selectedHeroId = heroId
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row still carries the previous hero's look, so the code below resets
        // background, check, scale and click listener on every bind.
        val row = convertView ?: inflater.inflate(R.layout.item_hero, parent, false)
        val hero = heroes[position]
        // A null selection matches no tile, which leaves every tile normal.
        val selected = selectedHeroId != null && selectedHeroId == hero.id

        row.setBackgroundResource(
            if (selected) R.drawable.bg_hero_tile_selected else R.drawable.bg_hero_tile_normal
        )
        row.findViewById<View>(R.id.hero_check).visibility =
            if (selected) View.VISIBLE else View.GONE
        val scale = if (selected) 1.06f else 1f
        row.scaleX = scale
        row.scaleY = scale

        val imageView = row.findViewById<ImageView>(R.id.hero_image)
        HeroImageLoader.load(context, hero, imageView, tileSizePx, imageCornerPx)

        // The listener is replaced on every bind, so a reused row reports its current hero instead
        // of an earlier one.
        row.setOnClickListener { onPick(hero, row) }
        return row
    }
}
