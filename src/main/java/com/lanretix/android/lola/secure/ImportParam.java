package com.lanretix.android.lola.secure;

/**
 * Parameter of importTokenFromAST; the library never calls it.
 */
public class ImportParam {
}
