/*
 * Mutable rating of one level, keyed by its uuid. The tests expect reportLevelsRatings to send
 * each field indexed, with booleans as 1 or 0.
 */
package com.selnedor.railmaze2;

public class LevelRating
{
    public String m_level_uuid;
    public int m_difficulty;
    public boolean m_liked;
    public boolean m_played;
    public boolean m_flagged;

    public LevelRating( String level_uuid, int difficulty, boolean liked, boolean played, boolean flagged )
    {
        m_level_uuid = level_uuid;
        m_difficulty = difficulty;
        m_liked = liked;
        m_played = played;
        m_flagged = flagged;
    }
}
