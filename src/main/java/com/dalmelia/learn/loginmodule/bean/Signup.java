package com.dalmelia.learn.loginmodule.bean;

/** The phone sign-up's answer: the same fields as the password change's. */
public class Signup extends ChangePasswordBean {
}
