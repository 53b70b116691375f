/*
 * Holds one played track as five public strings set by the constructor and read directly;
 * PlaylistAdapter shows all of them except album.
 */
package com.privivik.player;

public class PlaylistItem {
    public String title;
    public String artist;
    public String album;
    public String played;
    public String cover;

    public PlaylistItem(String title, String artist, String album, String played, String cover) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.played = played;
        this.cover = cover;
    }
}
