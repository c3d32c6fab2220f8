/*
 * On every global layout pass, sizes the sign-in sheet's background to fill the space under the
 * content. It then sets the content's bottom padding so the content clears that background.
 * Finally it asks the sheet to update its scroll offset.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.math.roundToInt

class SheetLayoutListener(val sheet: SignInScreen) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    // Fit the background's fixed height into the space left below the content, and match the
    // content's bottom padding to it.
    // 让背景的固定高度适应内容下方的剩余空间，并使内容的底部内边距与之匹配
    val bg = sheet.background
    val ui = sheet.ui
    val scroll = sheet.scrollView
    val content = sheet.contentLayout
    // Returns early before the first layout, when heights are zero, or once the sheet is finished,
    // because the space arithmetic needs real sizes.
    if (sheet.finished || sheet.root.height == 0 || scroll.height == 0) return
    var minSpace = ui.dp(24)
    // While the keyboard is shown, the background is left alone and the bottom padding falls back
    // to 24dp.
    if (!sheet.imeVisible) {
      // Calculate the height of the content in the sign-in sheet.
      // 计算登录弹窗中内容区域的总高度
      var contentHeight = content.paddingTop
      for (i in 0..<content.childCount) {
        val child = content.getChildAt(i)
        if (child === sheet.spacer || child === sheet.bottomSpacer || child.visibility == View.GONE) continue
        val lp = child.layoutParams as ViewGroup.MarginLayoutParams
        contentHeight += child.measuredHeight + lp.topMargin + lp.bottomMargin
      }
      // 获取背景的圆角半径并计算目标高度
      val radius = bg.baseRadius
      val maxRatio = bg.bounds.height().toFloat() / radius * 0.2f
      val targetH = minOf(150f, maxRatio) * radius
      // 根据内容高度和可用空间调整背景高度
      val newH = (scroll.height - contentHeight + sheet.insetBottom - minSpace).toFloat().coerceIn(
        minOf(targetH, ui.dp(56).toFloat()),
        targetH,
      )
      val old = bg.fixedHeight
      if (old != newH && old != newH) {
        bg.fixedHeight = newH
        bg.layoutHalo(bg.bounds)
        bg.invalidateSelf()
      }
      // 底部间距至少覆盖背景高度
      minSpace = maxOf(minSpace, (newH + minSpace - sheet.insetBottom).roundToInt())
    }
    if (content.paddingBottom != minSpace) content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, minSpace)
    sheet.updateScrollOffset()
  }
}
