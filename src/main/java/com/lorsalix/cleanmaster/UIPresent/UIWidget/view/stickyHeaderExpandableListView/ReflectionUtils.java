/*
 * Reads and writes a declared field, or calls a declared method, by name through reflection,
 * lifting Java access checks first. Any failure is logged with its stack trace instead of thrown,
 * so callers get null or nothing done.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView;

import android.util.Log;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils
{
    private static final String TAG = ReflectionUtils.class.getName();

    /**
     * Returns null both when the field really holds null and when lookup or access fails.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName, Object o)
    {
        Object result = null;
        try
        {
            // getDeclaredField looks only in clazz itself, not its superclasses, so pass the
            // declaring class.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(o);

        } catch (Exception e)
        {
            Log.e(TAG, Cmn.getStackTrace(e));
        }
        return result;
    }

    public static void setFieldValue(Class<?> clazz, String fieldName, Object o, Object value)
    {
        try
        {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(o, value);

        } catch (Exception e)
        {
            Log.e(TAG, Cmn.getStackTrace(e));
        }
    }

    public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object o, Object... parameters)
    {
        Object result = null;
        try
        {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            // Exceptions thrown by the invoked method arrive wrapped and are logged here, not
            // rethrown.
            result = method.invoke(o, parameters);

        } catch (Exception e)
        {
            Log.e(TAG, Cmn.getStackTrace(e));
        }
        return result;
    }
}
