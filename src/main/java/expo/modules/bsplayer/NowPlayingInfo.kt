/*
 * Holds now-playing metadata as an Expo Record, so each field marked with @Field is filled from
 * the matching key of an incoming object; Kotlin code can read but not reassign these fields, and
 * absent keys keep the defaults shown.
 */
package expo.modules.bsplayer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class NowPlayingInfo : Record {
    @Field val title: String = ""
    @Field var artist: String? = null
        private set
    @Field var album: String? = null
        private set
    @Field var artworkUrl: String? = null
        private set
    @Field var duration: Double? = null
        private set
    @Field var position: Double? = null
        private set
    @Field var playing: Boolean = false
        private set
    @Field val canPrev: Boolean? = true
    @Field val canNext: Boolean? = true
    @Field val canSeek: Boolean? = true
}
