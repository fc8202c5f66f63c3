/*
 * Application class that Hilt uses as the root for the app-wide singletons bound in
 * SingletonComponent.
 */
package com.example.nutritrack

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class NutriTrackApp : Hilt_NutriTrackApp()
