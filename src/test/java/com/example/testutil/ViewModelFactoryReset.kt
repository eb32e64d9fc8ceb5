package com.example.testutil

import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first
 * one it saw in a static field, so a later MainActivity's view model would read an earlier test's
 * settings. Forgetting it before each launch gives the view model this test's application.
 */
fun forgetAndroidViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}
