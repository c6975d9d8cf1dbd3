/*
 * Holds the roster's groups in a list that starts empty, never null.
 */
package com.solveren.im.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：花名册（所有好友分组）
 */
public class SEIMRosterEntry {

    public List<SEIMGroup> groups = new ArrayList<SEIMGroup>();
}
