package com.norderia.iOnRoad;

import com.flurry.android.FlurryAgent;
import com.norvetec.NorveTec;
import com.norvetec.NorveTecApplication;

public class iOnRoadAppBase extends NorveTecApplication {

        @Override
        public void onCreate() {

                // Kept ahead of super.onCreate(), so it runs before the base setup and
                // NorveTec.init.
                FlurryAgent.a();
                super.onCreate();
                NorveTec.init("YOUR_NORVETEC_APP_ID", this);
        }
}
