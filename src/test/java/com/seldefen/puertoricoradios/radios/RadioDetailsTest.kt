package com.seldefen.puertoricoradios.radios

import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.player.ui.AudioPlayerFragment
import app.player.ui.AudioPlayerSimpleFragment
import app.radios.list.AllRadiosListAdapter
import com.seldefen.puertoricoradios.AppTest
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Track
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import player.PlayerState

@RunWith(RobolectricTestRunner::class)
class RadioDetailsTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = AppTest.reset()

    private fun png(file: File) = file.apply { parentFile.mkdirs(); ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", this) }

    /** The resource the shown image came from: 0 for an image decoded from a file. */
    private fun shownResource(view: ImageView): Int {
        val drawable = view.drawable.let { if (it is TransitionDrawable) it.getDrawable(it.numberOfLayers - 1) else it }
        return shadowOf(drawable).createdFromResId.coerceAtLeast(0)
    }

    @Test
    fun tappingTheBarOpensTheDetailsOfTheCurrentRadioThenBackAndSettings() {
        System.setProperty("storage.root", folder.root.path)
        png(File(folder.root, "YOUR_FIREBASE_UID/fullsize/1.webp"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        AppTest.waitUntil { (list.adapter?.itemCount ?: 0) == 6 }
        val radios = (list.adapter as AllRadiosListAdapter).currentList
        PlayerState.getInstance().currentRadio.value = radios.first { it.id == "1" }
        PlayerState.getInstance().currentTrack.value =
            Track("t", "Song", "Singer", "Album", "1999", png(folder.newFile("cover.png")).toURI().toString(), false, "0", true)
        AppTest.waitUntil { activity.findViewById<TextView>(R.id.tvRadioItemName)?.text == "Coquí Sonoro 101" }

        activity.findViewById<View>(R.id.audioContainer).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.radioDetailsFragment }
        AppTest.waitUntil {
            shownResource(activity.findViewById(R.id.radioLogo)) == 0 && shownResource(activity.findViewById(R.id.trackArtwork)) == 0 &&
                activity.findViewById<ViewGroup>(R.id.avRectangleBanner).childCount == 1
        }
        assertEquals("Coquí Sonoro 101", activity.findViewById<TextView>(R.id.radioName).text)
        assertEquals("La voz del coquí en toda la isla", activity.findViewById<TextView>(R.id.radioSlogan).text)
        assertEquals(listOf("Song", "Singer", "Album"), listOf(R.id.trackTitle, R.id.trackArtist, R.id.trackAlbum).map { activity.findViewById<TextView>(it).text })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.lAudioPlayer) is AudioPlayerSimpleFragment)

        activity.findViewById<View>(R.id.backButton).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.radiosBaseFragment }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.lAudioPlayer) is AudioPlayerFragment)

        // A radio whose logo is missing from Storage keeps the placeholder.
        PlayerState.getInstance().currentRadio.value = radios.first { it.id == "3" }
        AppTest.waitUntil { activity.findViewById<TextView>(R.id.tvRadioItemName)?.text == radios.first { it.id == "3" }.name }
        activity.findViewById<View>(R.id.audioContainer).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.radioDetailsFragment }
        assertEquals(R.drawable.ic_radio, shownResource(activity.findViewById(R.id.radioLogo)))
        activity.findViewById<View>(R.id.settingsButton).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.settingsFragment }
    }
}
