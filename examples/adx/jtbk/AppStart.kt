package adx.jtbk

import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: MainActivity under Robolectric, its host, with this class playing the Dart side
 * of channel "adChannel". It makes the calls of -Dcalls in order and prints every reply and every
 * call the app makes to Dart. -Dsim=false takes the SIM out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        // A phone hands this key on to Settings.Secure; Robolectric does not, so the host sets it.
        Settings.System.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("androidId", "5f2c9a1e7b3d4c60"))
        // The ID is stored before setup(), so it is already in place when setup() takes the
        // activity through create, start and resume.
        controller.setup()
        if (System.getProperty("sim") == "false") {
            // The SIM is taken out after setup(), so only the calls made below see it absent.
            shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        }
        val dart = activity.flutterEngine!!.dartExecutor
        // Every call the app makes to Dart gets success(null), so no call from the app is left
        // without a reply.
        dart.setDartHandler("adChannel") { call, result ->
            println("app -> dart: ${call.method} ${call.arguments}")
            result.success(null)
        }
        // Blank entries are dropped, so a trailing comma or an empty -Dcalls makes no stray call.
        for (method in System.getProperty("calls", "initAd,showAd,hasSimCard").split(",").filter { it.isNotBlank() }) {
            println("dart -> app: $method")
            dart.sendToPlatform("adChannel", MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply to $method: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("error from $method: $errorCode $errorMessage")
                override fun notImplemented() = println("$method: not implemented")
            })
            // Runs the main looper after each call, so its reply and any work it posts print
            // before the next call starts.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
