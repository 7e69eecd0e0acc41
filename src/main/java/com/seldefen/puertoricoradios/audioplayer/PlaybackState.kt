package com.seldefen.puertoricoradios.audioplayer

enum class PlaybackState {
    STOPPED,
    BUFFERING,
    PLAYING,
    MUTED
}
