// Stand-in for Smart Location's LocationAccuracy (not served here): the one accuracy the app asks for.
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy { LOW }
