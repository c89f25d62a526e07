/*
 * Returns the fixed Chinese writing instruction for case ids 1 through 15, and null for any other
 * id.
 */
package com.velnelor.tracewriter

object WritingRequirements {

    fun forCase(caseId: Long): String? = when (caseId) {
        1L, 2L, 3L -> "正常写，尽量正楷书写"
        4L, 5L, 6L -> "正常写，尽量规整"
        7L, 8L     -> "正常写，每个符号都要写到"
        // Case 9 asks for more tilt in later groups of items, with the limits given in degrees.
        9L         -> "第1-20个轻微倾斜（≤15度）、第21-40个中度倾斜（＞15度，≤45度），第40-50个高度倾斜（＞45度）"
        10L        -> "潦草书写"
        11L        -> "连笔书写"
        12L        -> "每组至少一个笔画顺序错乱书写"
        13L        -> "自由写成多行"
        14L        -> "单行书写"
        15L        -> "每组文字至少一个字贴近书写板边缘"
        else       -> null
    }
}
