/*
 * Each top-level function forwards to the Context or AppCompatActivity extension of the same
 * meaning and returns its result unchanged. Fragment.requireView fails fast with
 * IllegalStateException while the view is still null, either before onCreateView or when it
 * returned none.
 */
package ci.smile.sodeci_mobile.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * The helpers of Extensions.kt in the form the screens call them, with the context as argument.
 */
fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

fun setFullScreen(activity: AppCompatActivity) = activity.setFullScreen()

fun StaticOrientation(context: Context) = context.StaticOrientation()

fun isPhone(context: Context): Boolean = context.isPhone

fun getScreenLayout(context: Context): String = context.screenLayout

fun getDensity(context: Context): String = context.density

/**
 * The fragment's root view; support-fragment 28 has no requireView.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
