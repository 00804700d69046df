#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar into target/classes, and makes R for
# the app and each AAR with resources with Debian's aapt.
set -e
cd target
mkdir -p classes gen
res=""
pkgs=""
for a in aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    # An empty classes.jar makes unzip exit 1
    unzip -qo "$d/classes.jar" -d classes || [ $? -eq 1 ]
    if [ -d "$d/res" ]; then
        # aapt 10 doesn't know aapt2's <id> tag
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
    --extra-packages "${pkgs#:}"
javac -d classes $(find gen -name R.java)
