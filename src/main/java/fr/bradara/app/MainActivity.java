package fr.bradara.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Point d'entrée : l'app Capacitor, avec le plug-in « Jeu ».
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(JeuPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
