package com.galverex.mobile.ui

/** Mémorise, pour la VIE DU PROCESSUS (pas après redémarrage), le code de MAJ ignoré.
 *  Objet top-level ⇒ survit à la rotation d'écran. */
internal object UpdatePromptState { var dismissedCode = 0 }
