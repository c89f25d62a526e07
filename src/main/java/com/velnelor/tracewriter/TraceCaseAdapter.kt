/*
 * Shows TraceCase items in a list view. It reuses recycled rows and, on every bind, reads each
 * case's progress fields to build a status line and a joined group list.
 */
package com.velnelor.tracewriter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class TraceCaseAdapter(
    context: Context,
    private val cases: List<TraceCase>,
    private val onClick: (TraceCase) -> Unit
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    override fun getCount(): Int = cases.size
    override fun getItem(position: Int): TraceCase = cases[position]
    /**
     * The row id is the case's own id rather than its position.
     */
    override fun getItemId(position: Int): Long = cases[position].id
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.item_trace_case, parent, false)
        val c = cases[position]
        view.findViewById<TextView>(R.id.tv_title).text = c.title
        val statusView = view.findViewById<TextView>(R.id.tv_status)
        // A done case shows a finished label in grey; otherwise it shows progress such as 2/5,
        // from currentIndex over the group count.
        statusView.text = if (c.done) "全部完成" else "已完成 ${c.currentIndex}/${c.groups.size}"
        statusView.setTextColor(if (c.done) 0xFF888888.toInt() else 0xFF6200EE.toInt())
        view.findViewById<TextView>(R.id.tv_groups).text = c.groups.joinToString("、")
        // The listener is set again on each bind, so a recycled row reports the case it now shows.
        view.setOnClickListener { onClick(c) }
        return view
    }
}
