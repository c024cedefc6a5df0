/*
 * Routes two broadcasts to BsPlayerService. The notification dismiss action calls userDismiss, and
 * media-button intents that carry a key event go to handleMediaButton. Failures from either call
 * are logged rather than thrown out of onReceive.
 */
package expo.modules.bsplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 接收通知滑删（ACTION_DISMISS）与耳机/车机媒体按键（ACTION_MEDIA_BUTTON）广播，
 * 交给 BsPlayerService 处理。
 */
class BsMediaButtonReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when {
            intent?.action == BsPlayerService.ACTION_DISMISS -> runCatching {
                BsPlayerService.userDismiss()
            }.onFailure { Log.w("BsPlayer", "dismiss: $it") }
            // A media-button intent without a key event, and any other action, matches neither
            // branch and is ignored.
            intent?.action == Intent.ACTION_MEDIA_BUTTON &&
                intent.hasExtra(Intent.EXTRA_KEY_EVENT) -> {
                // 有活动的服务与会话时交给 MediaSession 处理，否则忽略。
                val handled = runCatching { BsPlayerService.handleMediaButton(intent) }
                    .onFailure { Log.w("BsPlayer", "media button: $it") }
                    .getOrDefault(false)
                if (!handled) Log.i("BsPlayer", "media button ignored: no active player")
            }
        }
    }
}
