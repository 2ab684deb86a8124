/*
 * Picks a push channel number by probing vendor-specific checker classes through reflection.
 * `detectChannel` runs four checks in a fixed order and returns 1 to 4 for the first that
 * succeeds, or 0 if none does. `isPushAvailable` runs one further check on its own. Each check
 * loads a class whose name comes from the `strings` table, builds it and calls a boolean method on
 * it; any failure counts as false. The static block fills `strings` once, when the class is
 * initialised, so every later lookup reads from that table.
 */
package cn.jpush.im.android.callbacks;

import android.content.Context;

public final class ChannelDetector {

    /**
     * Decoded text indexed by position: entries 0, 5, 6, 7 and 8 are class names, 2 is the
     * reflective method name, and 1 is the first argument of every log call here.
     */
    private static final String[] strings;

    // 依次检测各厂商通道, 返回通道编号, 都不可用时为 0
    public static byte detectChannel(Context context)
    {
        // A null context is logged and yields channel 0 without any reflection being attempted.
        if (context == null)
        {
            ImLogger.warnImportant(strings[1], strings[4]);
            return 0;
        }

        byte channel;
        // Order decides the result: the first check returning true wins and later checks are not
        // run. The check named fifth maps to channel 4, and the fourth is not part of this chain.
        if (checkFirstVendor(context))
        {
            channel = 1;
        }
        else
        {
            if (checkSecondVendor(context))
            {
                channel = 2;
            }
            else
            {
                if (checkThirdVendor(context))
                {
                    channel = 3;
                }
                else
                {
                    if (checkFifthVendor(context))
                    {
                        channel = 4;
                    }
                    else
                    {
                        channel = 0;
                    }
                }
            }
        }
        ImLogger.info(strings[1], strings[3] + channel);
        return channel;
    }

    // 通过反射创建实例并调用其检测方法
    private static boolean invokeCheck(Class<?> clazz, Context context)
        throws Throwable
    {
        // The class needs a no-argument constructor and a declared method taking exactly one
        // Context and returning Boolean; any reflective or inner failure is thrown to the caller.
        return ((Boolean)clazz.getDeclaredMethod(strings[2], new Class[] { Context.class }).invoke(clazz.newInstance(), new Object[] { context })).booleanValue();
    }

    /**
     * Null context is logged and reported as false; otherwise the result is the single check that
     * `detectChannel` skips.
     */
    public static boolean isPushAvailable(Context context) {
        if (context == null) {
            ImLogger.warnImportant(strings[1], strings[4]);
            return false;
        }
        return checkFourthVendor(context);
    }

    private static boolean checkFourthVendor(Context context)
    {
        try
        {
            // Any Throwable, including a missing class, is logged by message and turned into
            // false, so an absent vendor library simply reads as unavailable.
            return invokeCheck(Class.forName(strings[6]), context);
        }
        catch (Throwable throwable)
        {
            ImLogger.error(strings[1], throwable.getMessage());
        }
        return false;
    }

    private static boolean checkSecondVendor(Context context)
    {
        try
        {
            return invokeCheck(Class.forName(strings[7]), context);
        }
        catch (Throwable throwable)
        {
            ImLogger.error(strings[1], throwable.getMessage());
        }
        return false;
    }

    private static boolean checkFirstVendor(Context context)
    {
        try
        {
            return invokeCheck(Class.forName(strings[0]), context);
        }
        catch (Throwable throwable)
        {
            ImLogger.error(strings[1], throwable.getMessage());
        }
        return false;
    }

    private static boolean checkThirdVendor(Context context)
    {
        try
        {
            return invokeCheck(Class.forName(strings[8]), context);
        }
        catch (Throwable throwable)
        {
            ImLogger.error(strings[1], throwable.getMessage());
        }
        return false;
    }

    private static boolean checkFifthVendor(Context context)
    {
        try
        {
            return invokeCheck(Class.forName(strings[5]), context);
        }
        catch (Throwable throwable)
        {
            ImLogger.error(strings[1], throwable.getMessage());
        }
        return false;
    }

    static {
        // Each entry is decoded in place into a char array and then stored in `decrypted` at the
        // same index.
        String[] decrypted = new String[9];
        String[] encoded = {
                "", "", "", "", "", "", "", "", ""
        };
        for (int item = 0; item < encoded.length; item++)
        {
            char[] charValue = encoded[item].toCharArray();
            int position = 0;
            // 逐字符与五字节循环密钥异或解码, 至少处理首字符
            do
            {
                int key;
                // The key cycles every five characters; for example position 7 gives 7 % 5 = 2, so
                // key 119 is used.
                switch (position % 5)
                {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 69;
                        break;
                }
                charValue[position] = (char) (charValue[position] ^ key);
                position++;
            }
            while (position < charValue.length);
            // Interning makes equal decoded strings share a single instance.
            decrypted[item] = new String(charValue).intern();
        }
        strings = decrypted;
    }
}
