/*
 * buildViews reads the shared PlaybackQueue state that PlaybackService keeps and turns it into one
 * RemoteViews, which onUpdate and updateWidgets push to every widget id. Each button carries a
 * PendingIntent from PlaybackService.getActionIntent, so taps go straight to the service.
 */
package com.tellevik.play.video.music.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.PlaybackQueue;

/**
 * The home-screen widget: the current song with previous, play/pause and next buttons that send
 * PlaybackService's actions. It is redrawn on ACTION_APPWIDGET_UPDATE and whenever the service
 * changes song or play state.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All placed instances get the same views, since the widget shows no per-instance data.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /**
     * Redraws every placed instance of the widget.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Without a widget manager there is nothing to redraw.
        if (appWidgetManager == null) {
            return;
        }
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicWidgetProvider.class));
        // When no widget is placed, nothing is sent.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        // With no current song the widget shows the app name.
        if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
            Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
            views.setTextViewText(R.id.widget_song_title, song.getTitle());
            views.setTextViewText(R.id.widget_song_artist, song.getArtist());
        } else {
            views.setTextViewText(R.id.widget_song_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_song_artist, "");
        }
        // The icon and the action both follow isPlaying, so a tap always does what the icon shows:
        // pause while playing, play otherwise.
        boolean playing = PlaybackQueue.isPlaying;
        views.setImageViewResource(R.id.widget_play_pause,
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        views.setOnClickPendingIntent(R.id.widget_previous,
                PlaybackService.getActionIntent(context, "action_previous"));
        views.setOnClickPendingIntent(R.id.widget_play_pause,
                PlaybackService.getActionIntent(context, playing ? "action_pause" : "action_play"));
        views.setOnClickPendingIntent(R.id.widget_next,
                PlaybackService.getActionIntent(context, "action_next"));
        return views;
    }
}
