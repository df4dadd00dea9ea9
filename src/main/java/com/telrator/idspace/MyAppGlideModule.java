/*
 * Empty Glide app module that adds no options or components.
 */
package com.telrator.idspace;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
}
