package com.teltario.atd.reset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part of running the app, under Robolectric, on the stand-in device. It
 * builds MainActivity as the phone's launcher does, waits for the activity that its loader thread
 * starts, starts that one with the same intent and prints what opened and its screen. Surefire
 * does not run it by default; the README's run command names it with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Phone.awaitStarted(launcher);
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        Bundle extras = intent.getExtras();
        System.out.println("Opened: " + type.getSimpleName());
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
        System.out.println("Title: " + opened.getTitle());
        System.out.println("Button: " + ((Button) opened.findViewById(R.id.button_start)).getText());
        System.out.println("Console: " + ((EditText) opened.findViewById(R.id.edit_console)).getText());
    }
}
