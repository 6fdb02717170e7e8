/*
 * Skip-vote tally of votes cast, votes required and a voted flag; EMPTY is zero of one.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TvSkipVoteStatus(int votes, int required, boolean voted) {
    static final TvSkipVoteStatus EMPTY = new TvSkipVoteStatus(0, 1, false);
}
