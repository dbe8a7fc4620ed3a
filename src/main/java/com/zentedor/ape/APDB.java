/*
 * Joins an id and a string into one key: 3 and "x" give "3x".
 */
package com.zentedor.ape;

class APDB {
    static String buildKey(int id, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(key);
        return sb.toString();
    }
}
