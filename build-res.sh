#!/usr/bin/env bash
# 由 pom.xml 在 generate-sources 阶段调用：解开 androidx 的 AAR，类放进 target/classes，
# 用 aapt 把 src/main/res 和各 AAR 的资源编成 target/app.ap_，并编译 AAR 各包的 R。
set -euo pipefail
T=target
rm -rf $T/aar-x $T/r
mkdir -p $T/classes $T/aar-x $T/r
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=("[^"]*")[^>]*/>#<item type="id" name=\1/>#g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -m -J $T/r --extra-packages "$extra"
rm -f $T/r/com/evvebex/www/R.java
find $T/r -name R.java > $T/r/files
javac -nowarn -d $T/classes @$T/r/files
