/*
 * Stand-in for the native FMOD audio library that LaunchActivity loads. It plays nothing:
 * the Java stand-in org.fmod.FMODAudioDevice needs nothing from it.
 */
typedef int fmodex_stand_in;
