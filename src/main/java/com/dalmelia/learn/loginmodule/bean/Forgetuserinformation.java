package com.dalmelia.learn.loginmodule.bean;

/** The user-information change's answer: the same fields as the password change's. */
public class Forgetuserinformation extends ChangePasswordBean {
}
