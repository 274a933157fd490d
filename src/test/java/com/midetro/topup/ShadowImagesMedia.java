package com.midetro.topup;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own shadow of MediaStore.Images.Media, whose getBitmap gives a
 * blank 100x100 bitmap whatever the Uri: with no methods of its own, the framework's getBitmap
 * runs and decodes the stream registered for the Uri, as a device's gallery would give it.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
}
