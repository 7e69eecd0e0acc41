/*
 * Checks the radio details screen that opens when the player bar is tapped. Logos and cover art
 * load from files, texts come from the current radio and track, and a banner is added. The bar
 * switches between its simple and full fragments, and the back and settings buttons navigate.
 * Image files are written as small PNGs under a temporary storage.root.
 */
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
import org.junit.After
import org.junit.Assert.assertEquals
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

    @After
    fun tearDown() { System.clearProperty("storage.root") }

    /**
     * Writes a blank 4×4 ARGB PNG, creating parent folders, and returns the same file so it can be
     * used inline.
     */
    private fun png(file: File) = file.apply { parentFile.mkdirs(); ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", this) }

    /** The drawable resource an image view shows; 0 for an image decoded from a file. */
    private fun MainActivity.shown(id: Int) = findViewById<ImageView>(id).drawable
        .let { if (it is TransitionDrawable) it.getDrawable(1) else it }.let { shadowOf(it).createdFromResId.coerceAtLeast(0) }

    @Test
    fun tappingTheBarOpensTheCurrentRadiosDetailsThenBackAndSettings() {
        System.setProperty("storage.root", folder.root.path)
        // Only radio 1 gets a logo file, so radio 3 later shows the placeholder.
        png(File(folder.root, "YOUR_FIREBASE_UID/fullsize/1.webp"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        AppTest.waitUntil { list.adapter?.itemCount == 6 }
        val radios = (list.adapter as AllRadiosListAdapter).currentList
        // Sets the current radio, lets observers run, taps the bar and waits until navigation
        // reaches the details destination.
        fun openFromBar(radioId: String) {
            PlayerState.getInstance().currentRadio.value = radios.first { it.id == radioId }
            AppTest.waitUntil { true }
            activity.findViewById<View>(R.id.audioContainer).performClick()
            AppTest.waitUntil { nav.currentDestination?.id == R.id.radioDetailsFragment }
        }
        PlayerState.getInstance().currentTrack.value =
            Track("t", "Song", "Singer", "Album", "1999", png(folder.newFile("cover.png")).toURI().toString(), false, "0", true)
        openFromBar("1")
        // A 0 from shown means both images came from files. The banner container must also hold
        // exactly one child.
        AppTest.waitUntil {
            activity.shown(R.id.radioLogo) == 0 && activity.shown(R.id.trackArtwork) == 0 &&
                activity.findViewById<ViewGroup>(R.id.avRectangleBanner).childCount == 1
        }
        assertEquals(
            listOf("Coquí Sonoro 101", "La voz del coquí en toda la isla", "Song", "Singer", "Album"),
            listOf(R.id.radioName, R.id.radioSlogan, R.id.trackTitle, R.id.trackArtist, R.id.trackAlbum).map { activity.findViewById<TextView>(it).text }
        )
        val bar = { activity.supportFragmentManager.findFragmentById(R.id.lAudioPlayer)!!.javaClass }
        // On the details screen the bar slot holds the simple player fragment, and going back
        // restores the full one.
        assertEquals(AudioPlayerSimpleFragment::class.java, bar())

        activity.findViewById<View>(R.id.backButton).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.radiosBaseFragment && bar() == AudioPlayerFragment::class.java }

        openFromBar("3") // no logo stored for radio 3: the placeholder stays
        // Because shown unwraps a TransitionDrawable to its second layer, the placeholder's
        // resource id is read even while a transition runs.
        assertEquals(R.drawable.ic_radio, activity.shown(R.id.radioLogo))
        activity.findViewById<View>(R.id.settingsButton).performClick()
        AppTest.waitUntil { nav.currentDestination?.id == R.id.settingsFragment }
    }
}
