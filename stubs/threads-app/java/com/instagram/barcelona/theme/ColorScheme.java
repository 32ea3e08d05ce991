/*
 * Stand-in Threads app: the colour scheme, twenty colours each kept as a long with its ARGB in the
 * upper 32 bits. DARK is the scheme the app builds when its class loads; create builds schemes
 * through the framework's call path, as every construction in the app would run.
 */
package com.instagram.barcelona.theme;

import java.lang.reflect.Constructor;

import standin.framework.CallPath;

public final class ColorScheme {
    public static final ColorScheme DARK = create(0xFF121212, 0xFF1E1E1E, 0xFF262626, 0xFFFFFFFF,
            0xFF777777, 0xFFF3F3F3, 0xFF999999, 0xFF616161, 0xFF333333, 0xFF3D3D3D, 0xFFF3F3F3,
            0xFFFFFFFF, 0xFF8BB4FF, 0xFFFF3040, 0xFFED4956, 0xFF262626, 0xFFF3F3F3, 0x99000000,
            0xFF2A2A2A, 0xFFFF3040);

    public long background;
    public long surface;
    public long surfaceRaised;
    public long primary;
    public long secondary;
    public long text;
    public long textSecondary;
    public long textTertiary;
    public long divider;
    public long border;
    public long icon;
    public long iconActive;
    public long link;
    public long like;
    public long error;
    public long button;
    public long buttonText;
    public long overlay;
    public long shimmer;
    public long badge;

    public ColorScheme(
            long background,
            long surface,
            long surfaceRaised,
            long primary,
            long secondary,
            long text,
            long textSecondary,
            long textTertiary,
            long divider,
            long border,
            long icon,
            long iconActive,
            long link,
            long like,
            long error,
            long button,
            long buttonText,
            long overlay,
            long shimmer,
            long badge) {
        this.background = background;
        this.surface = surface;
        this.surfaceRaised = surfaceRaised;
        this.primary = primary;
        this.secondary = secondary;
        this.text = text;
        this.textSecondary = textSecondary;
        this.textTertiary = textTertiary;
        this.divider = divider;
        this.border = border;
        this.icon = icon;
        this.iconActive = iconActive;
        this.link = link;
        this.like = like;
        this.error = error;
        this.button = button;
        this.buttonText = buttonText;
        this.overlay = overlay;
        this.shimmer = shimmer;
        this.badge = badge;
    }

    /** A scheme of the given ARGB colours, in field order; missing ones are transparent. */
    public static ColorScheme create(int... argb) {
        Constructor<?> constructor = ColorScheme.class.getDeclaredConstructors()[0];
        Object[] colors = new Object[constructor.getParameterCount()];
        for (int i = 0; i < colors.length; i++) colors[i] = i < argb.length ? pack(argb[i]) : 0L;
        return (ColorScheme) CallPath.call(constructor, null, colors);
    }

    public static long pack(int argb) {
        return (argb & 0xFFFFFFFFL) << 32;
    }

    public static int argb(long color) {
        return (int) (color >>> 32);
    }
}
