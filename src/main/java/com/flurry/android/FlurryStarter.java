package com.flurry.android;

import android.content.Context;

/**
 * Initializes the agent if it has not been done yet, then starts a session.
 */
final class FlurryStarter implements Runnable {
    
    private boolean flag;
    private Context context;
    private FlurryAgent agent;

    FlurryStarter(FlurryAgent agent, Context context, boolean flag) {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (!agent.initialized) {
            FlurryAgent.initialize(agent, context);
        }
        FlurryAgent.startSession(agent, context, flag);
    }

}
