package com.daltefen.app.neishow.activity.base

/**
 * Base of the screens shown with a dialog theme (set in the manifest). Same members as
 * BaseActivity.
 */
abstract class DialogStyleActivity : BaseActivity()
