/*
 * Stand-in for the native ffmpeg library (libffmpeg.so) that LibFfplay loads before
 * libffplay.so. The ffplay stand-in decodes nothing, so this library is empty.
 */
