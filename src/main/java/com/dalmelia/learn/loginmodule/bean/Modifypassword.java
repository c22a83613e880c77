package com.dalmelia.learn.loginmodule.bean;

/** The phone password reset's answer: the same fields as the password change's. */
public class Modifypassword extends ChangePasswordBean {
}
