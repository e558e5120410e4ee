#!/usr/bin/env bash
# The Android and native part of the Maven build (run by maven-antrun-plugin at generate-sources):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar, their classes into target/classes;
#  2. makes R for the app and each library package, and target/resources.ap_ for Robolectric, with Debian's aapt;
#  3. builds libLiveshout and the native stand-ins (FMOD, OpenSL ES) for this machine into target/native,
#     beside links to Debian's libogg, libvorbis and json-c, as MainActivity loads them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/aar-unpacked $T/generated-sources/r $T/native

res_args=(-S src/main/res -S stubs/res)
packages=()
for aar in $T/aar/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
        done
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    # androidx 1.0.0 (from play-services-maps) repeats support 28's resources in formats aapt1 refuses.
    case "$(basename "$aar")" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_

N=$T/native
J="-I${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/include"
CFLAGS=(-O2 -fPIC -shared -Wall "$J" "$J/linux")
gcc "${CFLAGS[@]}" -Istubs/fmod -o $N/libfmod.so -Wl,-soname,libfmod.so stubs/fmod/fmod.c \
    -lcurl -lvorbis -logg -lpthread -lm
gcc "${CFLAGS[@]}" -Istubs/opensles -o $N/libOpenSLES.so -Wl,-soname,libOpenSLES.so stubs/opensles/opensles.c -lpthread
gcc "${CFLAGS[@]}" -Istubs/fmod -Istubs/opensles -o $N/libLiveshout.so src/main/jni/*.c \
    -L$N -lfmod -lOpenSLES -lshout -lvorbisenc -lvorbis -logg -ljson-c -lcurl -lpthread -lm -Wl,-rpath,'$ORIGIN'
for lib in ogg vorbis json-c; do
    ln -sf "$(readlink -f "$(gcc -print-file-name=lib$lib.so)")" $N/lib${lib%-c}.so
done
