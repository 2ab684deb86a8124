package com.daltefen.app.neishow.activity.base

/**
 * Base of the screens shown with a dialog theme (set in the manifest). Same members as
 * BaseActivity; none of these screens listens on EventBus.
 */
abstract class DialogStyleActivity : BaseActivity() {
    override val listensOnEventBus = false
}
