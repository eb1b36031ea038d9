/*
 * A mutable holder of one account's subject id, which starts at 0.
 */
package com.solvito.tiku.info;

public class AccountInfo {
    public int subjectId;
}
