package com.pelmetro.custom.splash;

/** The splash code's download and readFileAsString are the app's own FileHelper's. */
public class FileHelper extends com.norromex.show.FileHelper {
}
