/*
 * Stand-in for the sign-in service, which is not part of this project: a non-blank token names its
 * signed-in user, and no token means nobody is signed in.
 */
package com.solvavo.middleware.signin;

import org.apache.commons.lang3.StringUtils;

public final class SignInService {

    public static String getUserId(String token) {
        return StringUtils.trimToNull(token);
    }

    private SignInService() {
    }
}
