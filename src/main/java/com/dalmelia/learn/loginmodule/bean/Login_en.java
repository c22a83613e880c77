package com.dalmelia.learn.loginmodule.bean;

/** The e-mail login's answer: the same fields as the phone login's. */
public class Login_en extends Login {
}
