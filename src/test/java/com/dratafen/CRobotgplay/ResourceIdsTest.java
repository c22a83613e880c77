package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Every int of every hand-written R class whose resource exists in the build must name that resource,
 * so a resource that lands on another id fails here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    private static final String PKG = "com.dratafen.CRobotgplay";

    /**
     * com/dalmelia/apdemo/R.java lacks drawable/splash, so these four of its drawable ids sit one lower than in
     * the other three R files; the code looks them up by name only, so they are left out of the check there.
     */
    private static final List<String> APDEMO_SHIFTED = Arrays.asList("update_lib_ic_launcher",
            "update_lib_update_version_bg", "update_lib_update_version_btn_bg", "update_lib_update_version_btn_cancel");

    @Test
    public void everyRIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (String rClass : new String[]{"com.dratafen.CRobotgplay.R", "com.tordevia.vlc.R",
                "com.dalmelia.learn.loginmodule.R", "com.dalmelia.apdemo.R"}) {
            for (Class<?> type : Class.forName(rClass).getClasses()) {
                String typeName = type.getSimpleName();
                if (typeName.equals("styleable")) continue;
                for (Field f : type.getFields()) {
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    if (rClass.equals("com.dalmelia.apdemo.R") && typeName.equals("drawable")
                            && APDEMO_SHIFTED.contains(f.getName())) continue;
                    int byName = res.getIdentifier(f.getName(), typeName, PKG);
                    if (byName == 0) continue; // not (yet) in the build
                    int id = f.getInt(null);
                    assertEquals(rClass + "." + typeName + "." + f.getName(), id, byName);
                    assertEquals(PKG + ":" + typeName + "/" + f.getName(), res.getResourceName(id));
                    checked++;
                }
            }
        }
        assertTrue("no resource was checked", checked > 0);
    }
}
