package com.briletia.dualapp.testing;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.IContentProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProviderClient;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ContentProviderClient answers only for the providers that its ContentResolver
 * set up. On a device a client made over a provider's binder, as ExternalContentProviderProxy
 * makes one, reaches that provider: so it does here (registered in robolectric.properties).
 */
@Implements(ContentProviderClient.class)
public class ShadowLocalContentProviderClient extends ShadowContentProviderClient {

    @RealObject
    private ContentProviderClient client;

    @Implementation
    protected void __constructor__(ContentResolver resolver, IContentProvider provider, String authority,
                                   boolean stable) {
        Shadow.invokeConstructor(ContentProviderClient.class, client, from(ContentResolver.class, resolver),
                from(IContentProvider.class, provider), from(String.class, authority), from(boolean.class, stable));
        ContentProvider local = ReflectionHelpers.callInstanceMethod(provider, "getContentProvider");
        ReflectionHelpers.callInstanceMethod(ShadowContentProviderClient.class, this, "setContentProvider",
                from(ContentProvider.class, local));
    }
}
