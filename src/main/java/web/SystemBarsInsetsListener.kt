/*
 * Applies all system bar insets as the view's padding on each dispatch, so a 40 px status bar and
 * a 60 px navigation bar give top 40 and bottom 60.
 */
package web

import android.view.View
import android.view.WindowInsets

/** ルートレイアウトをシステムバーの分だけ内側に寄せ、子にはインセットを渡さない */
class SystemBarsInsetsListener : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return WindowInsets.CONSUMED
    }
}
