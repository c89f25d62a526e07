/*
 * Maps a hero id to a title, a subtitle and a button label through three separate when tables. It
 * needs no context and keeps no state. Every id gets a result, because each table falls back to
 * its else branch. For example, id 9 appears in none of the tables and gets the default title, the
 * default button and the generic subtitle, while id 10 gets the featured title, its own subtitle
 * and the same button as id 6.
 */
package com.velnelor.tracewriter

/**
 * 按英雄 id 给出的运势标题、副标题与按钮文案。
 */
data class HeroFortune(
    val title: String,
    val subtitle: String,
    val actionButtonTitle: String
) {
    companion object {
        fun forHero(id: Long): HeroFortune {
            val title = when (id) {
                // These eight ids get the featured heading, and every other id gets the
                // alternative one.
                3L, 5L, 10L, 11L, 12L, 13L, 14L, 15L -> "【天选案例】"
                else -> "【手气极佳】"
            }
            val buttonTitle = when (id) {
                5L, 11L, 12L -> "一笔拿下"
                6L, 7L, 8L, 10L, 14L -> "立刻秒掉"
                1L, 2L, 3L, 4L, 13L, 15L -> "趁手热签下"
                else -> "立刻秒掉"
            }
            // Ids 1 to 8 and 10 to 15 have their own subtitles, and anything else, such as 9 or 0,
            // gets the generic line.
            val subtitle = when (id) {
                1L -> "「手气爆棚！抽中【极简福利签】，笔画顺滑到飞起，闭眼都能轻松签成！」"
                2L -> "「欧皇降临！当前案例难度已被你砍掉 90%，随便划两笔就是满分样本！」"
                3L -> "「手气击败了 99.9% 的测试员！全库最顺手、最无痛的字迹全被你一把抓中！」"
                4L -> "「恭喜开出“上上签”！字形结构极度友好，这一把简直是系统送给你的福利！」"
                5L -> "「太红了！抽到了传说中的“一笔流”案例，这波不顺手秒了都对不起你的手气！」"
                6L -> "「动动手指的事！这个案例 3 秒极速交卷，眨个眼的功夫进度直接拉满！」"
                7L -> "「极速神单！没有任何刁钻笔锋，提笔、落下、搞定，前后不超过 10 秒！」"
                8L -> "「这把速通！没有任何难缠拐弯，笔尖一滑就是一条完美的金线！」"
                10L -> "「天选之子！这个案例难度直接击穿地心，简直就是闭着眼睛送分！」"
                11L -> "「锦鲤附体！抽中了本轮最省心案例，写起来丝滑得像在冰面上溜冰！」"
                12L -> "「神仙签位！没有任何复杂停顿，一气呵成就能轻松拿下这单！」"
                13L -> "「大吉大利！这笔画走向简直是为你量身定制的，顺手程度拉满 100%！」"
                14L -> "「运势爆表！难度彻底归零，提笔就是王炸，轻轻松松秒杀全场！」"
                15L -> "「气运封神！全场最丝滑的样本已经到位，就等你潇洒落笔打卡下班！」"
                else -> "「天选案例降临！这一把手写评测稳拿高分，准备一气呵成秒掉它！」"
            }
            return HeroFortune(title, subtitle, buttonTitle)
        }
    }
}
