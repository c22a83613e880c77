package com.dalmelia.learn.loginmodule.bean;

/** The e-mail sign-up's answer: the same fields as the phone sign-up's. */
public class Signup_en extends Signup {
}
