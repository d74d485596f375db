/*
 * Runs under Robolectric and inflates each layout through its binding class, using an inflater
 * themed with Theme_CalteRex. Each inflate call runs bind, so a layout that lacks any required
 * view makes the test fail with the NullPointerException that bind throws, naming the missing id.
 */
package com.calterex.app

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import com.calterex.app.databinding.ActivityMainBinding
import com.calterex.app.databinding.DialogImageSettingsBinding
import com.calterex.app.databinding.DialogStreamInputBinding
import com.calterex.app.databinding.DialogStreamingSettingsBinding
import com.calterex.app.databinding.DialogVolumeSettingsBinding
import com.calterex.app.databinding.FragmentCameraPreviewBinding
import com.calterex.app.databinding.FragmentDefaultBinding
import com.calterex.app.databinding.FragmentImageViewerBinding
import com.calterex.app.databinding.FragmentStreamBinding
import com.calterex.app.databinding.ItemPreviewWindowBinding
import com.calterex.app.databinding.ItemVideoSourceBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        // The theme wrapper lets the layouts resolve theme attributes that the bare application
        // context may not supply.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_CalteRex))
        // assertNotNull is only a backstop; a broken layout already fails inside the inflate call.
        listOf(
            ActivityMainBinding.inflate(inflater).root,
            DialogImageSettingsBinding.inflate(inflater).root,
            DialogStreamInputBinding.inflate(inflater).root,
            DialogStreamingSettingsBinding.inflate(inflater).root,
            DialogVolumeSettingsBinding.inflate(inflater).root,
            FragmentCameraPreviewBinding.inflate(inflater).root,
            FragmentDefaultBinding.inflate(inflater).root,
            FragmentImageViewerBinding.inflate(inflater).root,
            FragmentStreamBinding.inflate(inflater).root,
            ItemPreviewWindowBinding.inflate(inflater).root,
            ItemVideoSourceBinding.inflate(inflater).root
        ).forEach { assertNotNull(it) }
    }
}
