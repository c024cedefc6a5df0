/*
 * Runs background playback as a foreground service. It owns a MediaSessionCompat whose transport
 * callbacks are forwarded as remote commands to the companion's module, posts a media-style
 * notification, and loops a silent AudioTrack while playing. Callers drive it through the
 * companion: update stores now-playing info and either re-renders the running instance or starts
 * the service, position refreshes only the playback state, and stop or userDismiss tears it down.
 * The last known state lives in the companion, so it outlives each service instance, and a newly
 * created service renders from it in onStartCommand.
 */
package expo.modules.bsplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.Player

/**
 * 后台播放服务：前台服务 + MediaSessionCompat + 系统媒体通知，
 * 播放时另用一个静音循环 AudioTrack 保活。
 */
class BsPlayerService : Service() {

    /**
     * The session this instance created. The companion's session may point to it, and onDestroy
     * releases only this one.
     */
    private var own: MediaSessionCompat? = null
    // 循环 AudioTrack 静音保活
    private var keeper: AudioTrack? = null

    override fun onCreate() {
        super.onCreate()
        // Publishing the instance lets update and position render into this service directly
        // instead of starting it again.
        instance = this
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is needed from Android O on, and it must exist before notify posts to
            // it. Low importance means its notifications make no sound.
            val ch = NotificationChannel(CHANNEL, getString(R.string.bs_player_channel),
                NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }

        val ms = MediaSessionCompat(this, "BatScript")
        // Each callback only forwards a command name to module, so a command is dropped while
        // module is null. Seek positions arrive in milliseconds and are sent in seconds; for
        // example, 90500 ms becomes 90.5.
        ms.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { Log.i("BsPlayer", "remote play"); module?.remote("play") }
            override fun onPause() { Log.i("BsPlayer", "remote pause module=${module != null}"); module?.remote("pause") }
            override fun onSkipToNext() { Log.i("BsPlayer", "remote next"); module?.remote("next") }
            override fun onSkipToPrevious() { module?.remote("prev") }
            override fun onStop() { Log.i("BsPlayer", "remote stop"); module?.remote("stop") }
            // 锁屏/媒体中心拖进度条 → 以秒为单位转发 seek。
            override fun onSeekTo(pos: Long) { module?.remote("seek", pos / 1000.0) }
        })
        // The session is activated here and shared through the companion, where render,
        // renderState, build and handleMediaButton read it.
        ms.isActive = true
        own = ms
        session = ms
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start request re-renders from companion state, and that render reaches
        // startForeground through notify because the session was set in onCreate.
        render()
        // Not sticky means the system does not recreate the service after the process is killed,
        // though a later update can start it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        keepAlive(false)
        own?.release()
        // Another instance may already have replaced the shared session, so the session is cleared
        // only while it is still this one.
        if (session === own) session = null
        own = null
        // dismiss or stop may already have cleared the instance or replaced it with a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** 用户滑删通知：停保活、撤前台通知并结束服务。 */
    private fun dismiss() {
        // lastPlaying and instance are cleared before stopSelf. A later update then neither
        // renders into this stopping service nor starts a new one while dismissed is set, unless
        // it reports playing.
        lastPlaying = false
        keepAlive(false)
        instance = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 占/收一个**静音循环 AudioTrack**，播放期间让进程保持活跃；失败不影响播放。 */
    private fun keepAlive(on: Boolean) {
        // At most one keeper track exists, and a repeated call with the same flag does nothing.
        if (on && keeper == null) {
            try {
                val rate = 8000
                val seconds = 1
                // 8000 Hz × 2 bytes × 1 s gives 16000 zero bytes, which is 8000 frames of silence.
                val buf = ByteArray(rate * 2 * seconds)
                val track = AudioTrack(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                    AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                    buf.size,
                    AudioTrack.MODE_STATIC,
                    0,
                )
                track.write(buf, 0, buf.size)
                // 循环点以帧计（16 位单声道每帧 2 字节），即无限循环整段静音缓冲。
                track.setLoopPoints(0, buf.size / 2, -1)
                track.play()
                keeper = track
            } catch (e: Exception) {
                // On failure keeper stays null, so the next call with true tries to build the
                // track again.
                Log.w("BsPlayer", "silence keeper: $e")
            }
        } else if (!on && keeper != null) {
            // Stop and release errors are swallowed and keeper is cleared anyway, so a later call
            // can build a new track.
            runCatching { keeper!!.stop(); keeper!!.release() }
            keeper = null
        }
    }

    /** 锁屏/控制中心/耳机按钮的可用按键（含 Seek → 控制中心拖动条）。 */
    private fun actions(): Long {
        // With no info every capability check passes, because null != false. For example, null
        // info with lastDur 0 enables play, pause, play/pause, stop, next and previous, but not
        // seek.
        val info = pendingInfo
        var a = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        if (info?.canNext != false) a = a or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        if (info?.canPrev != false) a = a or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        // Seek is offered only when the duration is known and positive.
        if (info?.canSeek != false && lastDur > 0) a = a or PlaybackStateCompat.ACTION_SEEK_TO
        return a
    }

    /** 仅刷新播放状态、保活音轨与通知。 */
    fun renderState() {
        // Without a session nothing is refreshed, including the keeper track and the notification.
        val ms = session ?: return
        val state = if (lastPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        // Position is sent in milliseconds, so 12.5 s becomes 12500. Speed is reported as 0 while
        // paused, so the session does not advance the position on its own.
        ms.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions())
                .setState(state, (lastPos * 1000).toLong(), if (lastPlaying) lastSpeed else 0f)
                .build()
        )
        // The keeper track follows the playing flag, and every refresh re-posts the notification
        // through startForeground.
        keepAlive(lastPlaying)
        notify(build())
    }

    /** 刷新 metadata（标题/歌手/专辑/时长/封面）与播放状态。 */
    fun render() {
        val info = pendingInfo
        // Without a session, renderState also returns at once, so nothing is shown.
        val ms = session ?: return renderState()
        // Metadata is rewritten only when info exists. After stop clears it, the session keeps
        // whatever metadata it had before.
        if (info != null) {
            // Duration is sent in milliseconds, or -1 when unknown. A missing artist or album
            // becomes an empty string.
            val builder = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, info.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, info.artist ?: "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, info.album ?: "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    if (lastDur > 0) (lastDur * 1000).toLong() else -1L)
            // The app icon is used as cover art. An icon id of 0 skips this step, and decode
            // errors are ignored.
            applicationInfo.icon.takeIf { it != 0 }?.let {
                try {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        BitmapFactory.decodeResource(resources, it))
                } catch (_: Exception) {}
            }
            ms.setMetadata(builder.build())
        }
        renderState()
    }

    private fun build(): Notification {
        val info = pendingInfo
        // Tapping the notification opens the app's launch activity. Without a launch intent the
        // notification has no content intent.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launch?.let {
            PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Artist and album are joined with " · " and nulls are skipped, so when both are missing
        // the text is empty. The notification is ongoing only while playing, so a paused one can
        // be swiped away, which fires the dismiss broadcast.
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.bs_player_ic_stat_bat)
            .setColor(ACCENT)
            .setContentTitle(info?.title ?: "BatScript")
            .setContentText(listOfNotNull(info?.artist, info?.album).joinToString(" · "))
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(lastPlaying)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(dismissIntent())
        val style = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(session?.sessionToken)

        // 能上一首/下一首时才摆对应按钮；所有按钮都进精简视图，带上取消按钮 = 滑删通知。
        val compact = mutableListOf<Int>()
        // i is the index of the next action to be added, and compact collects those indices. With
        // all three buttons it is [0, 1, 2]; without previous it is [0, 1], with play/pause at 0.
        var i = 0
        if (info?.canPrev != false) {
            builder.addAction(android.R.drawable.ic_media_previous,
                getString(R.string.bs_player_prev),
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
            compact.add(i++)
        }
        // Play/pause is always added and shows the action opposite to the current state.
        if (lastPlaying) {
            builder.addAction(android.R.drawable.ic_media_pause,
                getString(R.string.bs_player_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this, PlaybackStateCompat.ACTION_PAUSE))
        } else {
            builder.addAction(android.R.drawable.ic_media_play,
                getString(R.string.bs_player_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this, PlaybackStateCompat.ACTION_PLAY))
        }
        compact.add(i++)
        if (info?.canNext != false) {
            builder.addAction(android.R.drawable.ic_media_next,
                getString(R.string.bs_player_next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
            compact.add(i++)
        }
        style.setShowActionsInCompactView(*compact.toIntArray())
        style.setShowCancelButton(true)
        // The cancel button sends the same dismiss broadcast as the delete intent.
        style.setCancelButtonIntent(dismissIntent())
        builder.setStyle(style)
        return builder.build()
    }

    /**
     * The explicit receiver class sends this broadcast only to BsMediaButtonReceiver.
     * FLAG_UPDATE_CURRENT lets each notification rebuild reuse the same PendingIntent.
     */
    private fun dismissIntent(): PendingIntent =
        PendingIntent.getBroadcast(this, 1,
            Intent(ACTION_DISMISS).setClass(this, BsMediaButtonReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun notify(n: Notification) {
        // Calling startForeground again with the same id replaces the posted notification. From
        // Android Q on, the media playback service type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    /**
     * Binding is not supported, so all control goes through the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Companion state is process-wide and is shared by whichever service instance is currently
     * running.
     */
    companion object {
        const val CHANNEL = "bs_player"
        const val NOTIF_ID = 7141
        const val ACTION_DISMISS = "expo.modules.bsplayer.DISMISS"
        const val ACCENT = 0xFF5A3FBF.toInt()   // 通知栏着色

        /**
         * The session stays set between dismiss or stop and onDestroy, even though instance is
         * already null then.
         */
        private var session: MediaSessionCompat? = null

        private var instance: BsPlayerService? = null
        private var pendingInfo: NowPlayingInfo? = null

        // 最近一次的播放状态，供状态刷新复用
        private var lastPlaying = false
        /**
         * Position and duration are in seconds, and a duration of 0 or less counts as unknown.
         */
        private var lastPos = 0.0
        private var lastDur = 0.0
        private var lastSpeed = 1f

        /** 用户在通知栏滑删后置 true：之后的 update 不再重建服务，直到再次播放或 stop()。 */
        private var dismissed = false

        /**
         * 更新正在播放信息；主播放器就绪时以它的进度/时长/速度为准。
         * 服务已在运行则直接刷新，否则启动前台服务（用户滑删后不重建）。
         */
        fun update(ctx: Context, info: NowPlayingInfo, main: NamedPlayer?) {
            Log.i("BsPlayer", "nowPlaying title=${info.title.take(40)} playing=${info.playing} dur=${info.duration}")
            pendingInfo = info
            lastPlaying = info.playing
            info.position?.let { lastPos = it }
            info.duration?.let { lastDur = it }
            main?.let {
                // The main player's values replace info's values only once that player is ready.
                if (it.player.playbackState == Player.STATE_READY) {
                    lastPos = it.position()
                    lastDur = it.duration()
                    lastSpeed = it.speed
                }
            }
            // A playing update lifts an earlier dismissal, so playback can start the service
            // again.
            if (info.playing) dismissed = false
            val s = instance
            if (s != null) {
                // A running service renders at once, so no new start request is sent.
                s.render()
                return
            }
            // 用户滑删后不静默重建
            if (dismissed) return
            // The new service renders pendingInfo in onStartCommand. A failed start is only logged
            // and leaves no service running.
            val intent = Intent(ctx, BsPlayerService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
                else ctx.startService(intent)
            } catch (e: Exception) { Log.w("BsPlayer", "service not started: $e") }
        }

        /** 播放进度更新：只刷状态。 */
        fun position(pos: Double, dur: Double, playing: Boolean, speed: Float) {
            lastPos = pos
            lastDur = dur
            lastPlaying = playing
            lastSpeed = speed
            // Without a running service the values are only stored for the next render.
            instance?.renderState()
        }

        // module 是 companion 级别，service ↔ module 用来转发 MediaSession 遥控回调
        var module: BsPlayerModule? = null

        /**
         * 耳机/车机媒体按键：有会话且服务在运行时交给 MediaSessionCompat（→ callback → module.remote），
         * 返回 true；否则返回 false。
         */
        fun handleMediaButton(intent: Intent): Boolean {
            // Returns false when there is no session or no running instance, as happens between
            // dismiss or stop and onDestroy.
            val ms = session ?: return false
            instance ?: return false
            MediaButtonReceiver.handleIntent(ms, intent)
            return true
        }

        /** 通知栏 × 滑删：停播、标记已滑删并结束服务。 */
        fun userDismiss() {
            Log.i("BsPlayer", "notification dismissed")
            // Playback is told to stop before the flag is set and the service is dismissed.
            module?.remote("stop")
            dismissed = true
            instance?.dismiss()
        }

        fun stop(ctx: Context) {
            // Clearing dismissed lets the next update start the service again, even if it does not
            // report playing.
            pendingInfo = null
            dismissed = false
            val s = instance
            if (s != null) {
                // As in dismiss(), instance is cleared first, so an update that comes before
                // onDestroy starts a new service instead of rendering this stopping one.
                instance = null
                s.stopForeground(STOP_FOREGROUND_REMOVE)
                s.stopSelf()
            } else {
                ctx.stopService(Intent(ctx, BsPlayerService::class.java))
            }
        }
    }
}
