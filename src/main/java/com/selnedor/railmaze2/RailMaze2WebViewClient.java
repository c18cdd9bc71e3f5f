/*
 * Adds nothing to BaseWebViewClient beyond requiring a RailMazeGameActivity as its activity.
 */
package com.selnedor.railmaze2;

import com.selnedor.game.shared.BaseWebViewClient;

public class RailMaze2WebViewClient extends BaseWebViewClient
{
    public RailMaze2WebViewClient( RailMazeGameActivity activity )
    {
        super( activity );
    }
}
