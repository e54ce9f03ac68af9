/*
 * Adds nothing to YxBaseApp; all application behaviour is inherited.
 */
package com.evtenix.sp2.lenovo;

import com.yx.extend.YxBaseApp;

public class YxApplication extends YxBaseApp {

}
