/*
 * Looks up Android resource ids by name at run time. Each typed helper loads the app's generated R
 * inner class by reflection, using the Context's package name plus "R$" and the type, as in
 * "a.b.R$string". It passes that class to getResId, which reads the public static int field of
 * that name. When that gives 0 or less, the helper falls back to Resources.getIdentifier. Every
 * lookup returns 0 when nothing is found, so callers must treat 0 as missing.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Description: Resource获取工具类<br>
 */
public class CPResourceUtil {

    /**
     * 获取R.xx.xxx的所定义的资源Id
     *
     * @param clazz        R.string, R.layout等类
     * @param resourceName 资源名称
     * @return 获取到资源id则返回id，否则返回0
     */
    public static int getResId(Class<?> clazz, String resourceName) {
        // 0 doubles as the not-found result, and a null name skips the lookup and keeps it.
        int id = 0;
        try {
            if (resourceName != null) {
                try {
                    // field.get(null) needs a static field. Any failure here, whether the field is
                    // missing or of the wrong type, moves on to the lower-case name.
                    Field field = clazz.getField(resourceName);
                    field.setAccessible(true);
                    id = (Integer) field.get(null);
                } catch (Throwable e) {
                    // 如果按原名称找不到，再尝试小写名称
                    String newName = resourceName.toLowerCase(Locale.ENGLISH);
                    // Locale.ENGLISH keeps the lowercasing the same under every device locale, so
                    // "Btn_OK" is retried as "btn_ok". If this second lookup fails too, the outer
                    // catch leaves id at 0.
                    Field field = clazz.getField(newName);
                    field.setAccessible(true);
                    id = (Integer) field.get(null);
                }
            }
        } catch (Throwable e) {
            // 找不到资源时返回0
        }
        // Every miss is logged, including a null name, and the id is still returned so the caller
        // sees 0.
        if (id <= 0) {
            Log.e("ResourceUtils", "resource " + clazz.getName() + "." + resourceName + " not found!");
        }
        return id;
    }

    /**
     * 获取packageName包中R.type.resourceName的资源ID信息
     */
    public static int getIdentifier(String resourceName, String type, String packageName) {
        int id = 0;

        try {
            // Class.forName without a loader uses this class's own loader, so the R class must be
            // visible to it. For type "layout" and package "a.b" it loads "a.b.R$layout".
            Class<?> c = Class.forName(packageName + ".R$" + type);
            id = getResId(c, resourceName);
        } catch (Exception e) {
            // A missing R class yields 0 instead of an exception. Unlike the Context-based
            // helpers, this one has no getIdentifier fallback.
            id = 0;
        }

        return id;
    }

    /**
     * 获取主包中drawable资源的资源Id
     */
    public static int getBitmapRes(Context context, String drawableName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            // The package comes from the Context, so the lookup targets that app's R class.
            Class<?> c = Class.forName(localPackageName + ".R$drawable");
            id = getResId(c, drawableName);
        } catch (Exception e) {
            id = 0;
        }

        // When reflection yields nothing, the name is looked up in the resources table instead.
        // The drawable, string and array helpers lowercase the name first, while the layout,
        // style, id and color helpers pass it unchanged.
        if (id <= 0) {
            id = context.getResources().getIdentifier(drawableName.toLowerCase(Locale.ENGLISH),
                    "drawable", localPackageName);
        }

        return id;
    }

    /**
     * 获取packageName主包中R.string类所定义的String资源ID信息
     *
     * @param context    主包的Context
     * @param stringName 在R.string.xxx中定义过的xxx名称
     * @return 如果R.string.xxx中定义过stringName，则返回stringName的id，否则返回0
     */
    public static int getStringRes(Context context, String stringName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$string");
            id = getResId(c, stringName);
        } catch (Exception e) {
            id = 0;
        }

        if (id <= 0) {
            // Resources.getIdentifier also returns 0 when no such resource exists, so 0 stays the
            // not-found value.
            id = context.getResources().getIdentifier(stringName.toLowerCase(Locale.ENGLISH), "string",
                    localPackageName);
        }
        return id;
    }

    /**
     * 获取StringArray资源的资源Id
     *
     * @param arrayName R.array.xxx的xxx
     */
    public static int getStringArrayRes(Context context, String arrayName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$array");
            id = getResId(c, arrayName);
        } catch (Exception e) {
            id = 0;
        }

        if (id <= 0) {
            id = context.getResources().getIdentifier(arrayName.toLowerCase(Locale.ENGLISH), "array",
                    localPackageName);
        }

        return id;
    }


    /**
     * 根据layoutName获取layout id
     */
    public static int getLayoutRes(Context context, String layoutName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$layout");
            id = getResId(c, layoutName);
        } catch (Exception e) {
            // Unlike the drawable, string and array helpers, this one prints the stack trace of a
            // missing R class before falling back.
            e.printStackTrace();
            id = 0;
        }

        if (id <= 0) {
            // The name is passed exactly as given, without the lowercasing used for drawables,
            // strings and arrays.
            id = context.getResources().getIdentifier(layoutName, "layout", localPackageName);
        }
        return id;
    }

    /**
     * 根据styleName获取Style Id
     */
    public static int getStyleRes(Context context, String styleName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$style");
            id = getResId(c, styleName);
        } catch (Exception e) {
            e.printStackTrace();
            id = 0;
        }

        if (id <= 0) {
            id = context.getResources().getIdentifier(styleName, "style", localPackageName);
        }
        return id;
    }

    /**
     * 根据idName获取R.id中的资源Id
     */
    public static int getIdRes(Context context, String idName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$id");
            id = getResId(c, idName);
        } catch (Exception e) {
            e.printStackTrace();
            id = 0;
        }

        if (id <= 0) {
            id = context.getResources().getIdentifier(idName, "id", localPackageName);
        }
        return id;
    }

    /**
     * 获取packageName主包中R.color类所定义的Color资源ID信息
     *
     * @param context   主包的Context
     * @param colorName 在R.color.xxx中定义过的xxx名称
     * @return 如果R.color.xxx中定义过colorName，则返回colorName的id，否则返回0
     */
    public static int getColorRes(Context context, String colorName) {
        int id = 0;
        String localPackageName = context.getPackageName();
        try {
            Class<?> c = Class.forName(localPackageName + ".R$color");
            id = getResId(c, colorName);
        } catch (Exception e) {
            e.printStackTrace();
            id = 0;
        }

        if (id <= 0) {
            // The result is a resource id, not a color value; resolve it through Resources to get
            // the ARGB int.
            id = context.getResources().getIdentifier(colorName, "color", localPackageName);
        }
        return id;
    }
}
