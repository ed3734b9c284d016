/*
 * Outer holder for ContestListBean, which travels as a Serializable intent extra.
 */
package com.pridatra.catchtoy.bean.contest;

import java.io.Serializable;

public class MatchesData {

    public static class ContestListBean implements Serializable {
        public String contestId;
    }
}
