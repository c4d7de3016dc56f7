package com.tellevik.play.video.music;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startOpensMusicHomeWithSongs() {
        MainActivity main = startMusic();
        List<String> texts = AppHost.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("Low Tide"));
    }
}
