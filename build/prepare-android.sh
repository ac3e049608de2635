#!/usr/bin/env bash
# The Android steps of the Maven build (run by exec-maven-plugin in the initialize phase):
# - unpacks the AARs that maven-dependency-plugin copied to target/aars/<scope>, putting their
#   classes into target/classes (compile scope) or target/test-classes (test scope);
# - runs aapt over the app's resources and every library's, writing R for the app and for each
#   library package to target/generated-sources/r and the compiled resources to
#   target/android/resources.ap_;
# - writes com/android/tools/test_config.properties, which tells Robolectric where these are.
# Usage: prepare-android.sh <framework-res.apk>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
framework=$1
package=org.taltador.pocketcheck
target=$base/target
work=$target/android

rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aars" "$work/assets" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for scope in compile test; do
  if [ "$scope" = compile ]; then out=$target/classes; else out=$target/test-classes; fi
  for aar in "$target/aars/$scope"/*.aar; do
    dir=$work/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# aapt 1 knows the framework of framework-res.apk (API 29): library resources lose the android:
# attributes it lacks, and the short <id name="x"/> form becomes <item type="id"/>.
python3 - "$framework" "$work/aars" "$base/src/main/AndroidManifest.xml" "$work/AndroidManifest.xml" "$package" <<'PY'
import os, re, subprocess, sys
framework, aars, manifest_in, manifest_out, package = sys.argv[1:]
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", dump))

def unknown(match):
    return match.group(1) not in known

for root, _, files in os.walk(aars):
    if os.sep + "res" not in root:
        continue
    for name in files:
        if not name.endswith(".xml"):
            continue
        path = os.path.join(root, name)
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                     lambda m: "" if unknown(m) else m.group(0), new, flags=re.S)
        new = re.sub(r'<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)',
                     lambda m: "" if unknown(m) else m.group(0), new, flags=re.S)
        new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)

# The manifest as a build tool would merge it: package, SDK levels, the application id, and the
# ComponentActivity that ui-test-manifest adds for createComposeRule. aapt 1 cannot express API
# 34's "specialUse" foreground service type, so its copy goes without it.
with open(manifest_in, encoding="utf-8") as f:
    text = f.read().replace("${applicationId}", package)
text = text.replace(' android:foregroundServiceType="specialUse"', "")
text = re.sub(r"<manifest\b([^>]*)>",
              r'<manifest\1 package="%s">\n    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />' % package,
              text, count=1)
text = text.replace("</application>",
                    '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>')
with open(manifest_out, "w", encoding="utf-8") as f:
    f.write(text)
PY

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$work/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=$package
EOF
