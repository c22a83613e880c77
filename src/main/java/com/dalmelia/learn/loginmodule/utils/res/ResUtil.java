/*
 * Turns a dotted resource name into its integer id by reflection. Names starting with android.R
 * are looked up in the platform R class, and all others in the class named by
 * GlobalConfig.APP_PACKAGE_NAME. Both lookups find the public nested class whose simple name
 * matches one segment, then read the static int field named by the next segment.
 */
package com.dalmelia.learn.loginmodule.utils.res;

public class ResUtil {


    /**
     * resName must not be null, because startsWith is called on it before anything else.
     */
    public static int getResourceIdByName(String resName){


        // -1 is returned only when getAppResID finds a null package name or resource name; a
        // lookup that fails inside the reflection code returns 0.
        int resID = -1;

        if(resName.startsWith("android.R"))
        {
            resID = getAndroidResID(resName);
        }else
        {
            resID = getAppResID(resName);
        }

        return resID;
    }

    private final static int getAppResID(String resName)
    {
        if(GlobalConfig.APP_PACKAGE_NAME==null)
        {
            return -1;
        }

        if(resName ==null)
        {
            return -1;
        }

        // Example: "R.drawable.icon" splits into ["R","drawable","icon"], so segment 1 selects the
        // nested class and segment 2 the field. A name with fewer than three segments throws
        // ArrayIndexOutOfBoundsException, which none of the catches handle.
        String[] pathName = resName.split("\\.");
        
        int result = 0;
        
        try {
            Class cls = Class.forName(GlobalConfig.APP_PACKAGE_NAME+"");

            Class[] nestedClass = cls.getClasses();

            Class _class = null;

            for(int i=0;i<nestedClass.length;i++)
            {
                // getName returns a form such as "pkg.R$drawable", so splitting on $ and taking
                // index 1 gives the simple name "drawable".
                if(nestedClass[i].getName().split("\\$")[1].equals(pathName[1]))
                {
                    _class = nestedClass[i];
                    break;
                }
            }
            if(_class!=null)
            {
                // For a static field, getInt ignores its object argument.
                result = _class.getField(pathName[2]).getInt(_class);
            }


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Stays 0 when no nested class matches or when one of the caught reflection exceptions is
        // thrown.
        return result;
    }

    private final static int getAndroidResID(String resName)
    {

        // Example: "android.R.attr.textColor" uses index 2 ("attr") as the nested class and index
        // 3 ("textColor") as the field.
        String[] pathName = resName.split("\\.");

        int result = 0;

        try {
            Class cls = Class.forName("android"+"."+"R");
            Class[] nestedClass = cls.getClasses();
            Class _class = null;
            for(int i=0;i<nestedClass.length;i++)
            {
                if(nestedClass[i].getName().split("\\$")[1].equals(pathName[2]))
                {
                    _class = nestedClass[i];
                    break;
                }
            }
            if(_class!=null)
            {

                result = _class.getField(pathName[3]).getInt(_class);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return result;
    }

}
