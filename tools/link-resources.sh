#!/bin/bash
# 构建步骤（由 pom.xml 在 generate-sources 阶段调用）：
# 解开 target/aar-files 里的每个 AAR，把其 classes.jar 解到 target/classes，
# 再用 Debian 的 aapt 从 src/main/res 与各 AAR 的 res 生成 R 和资源包 target/tvapp.ap_，
# 最后写出 Robolectric 找到本应用所需的 test_config.properties。
set -e
cd "$1"
BASE="$(pwd)"
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=()
for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        # aapt (v1) 不认 aapt2 的 <id name="..."/> 简写
        grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${RES[@]}" \
    --extra-packages "$EXTRA" \
    -J $T/generated-sources/r \
    -F $T/tvapp.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$BASE/$T/tvapp.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.example.tvapp
PROPS
