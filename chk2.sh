#!/usr/bin/env bash
# Compile-check the whole tree without Maven (safe to run in parallel with others).
# Usage: bash /work/notes/check.sh [grep-pattern]   e.g. bash /work/notes/check.sh utils/
# Prints aapt errors (resources) and javac errors; with a pattern, only javac error blocks whose file matches it.
# R is regenerated from the current res/ each run. Missing manifest -> a minimal one is used.
W=$(mktemp -d /tmp/chk.XXXX); M=/work/main; T=$M/target
man=$M/src/main/AndroidManifest.xml
[ -f $man ] || { man=$W/AndroidManifest.xml; echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.calvotro.daysmatter"><application/></manifest>' > $man; }
res=(); pk=()
for d in $T/aar/*/; do [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] && { res+=(-S $d/res); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); }; done
res+=(-S $T/apklib/viewpagerindicator/res); pk+=(com.viewpagerindicator)
mkdir -p $W/gen $W/out
assets=(); [ -d $M/src/main/assets ] && assets=(-A $M/src/main/assets)
aapt package -f -m --auto-add-overlay -J $W/gen -M $man -S /tmp/mychk/res2 "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" 2>&1 | grep -v "^\s*$" | head -60
find $M/src/main/java $M/stubs/src $T/generated-sources/viewpagerindicator $W/gen -name '*.java' 2>/dev/null > $W/files
javac -Xmaxerrs 5000 -nowarn -proc:none -encoding UTF-8 -d $W/out -cp "$(cat /work/notes/cp.txt):$T/classes" @$W/files > $W/err 2>&1
if [ -n "$1" ]; then
  python3 - "$W/err" "$1" <<'PY'
import sys,re
lines=open(sys.argv[1]).read().split('\n'); pat=sys.argv[2]; keep=False; out=[]
for l in lines:
    if re.match(r'^/.*\.java:\d+: ', l): keep = pat in l
    if keep: out.append(l)
print('\n'.join(out))
PY
  echo "(total javac errors in tree: $(grep -c ': error:' $W/err))"
else
  head -c 20000 $W/err; echo "(total javac errors: $(grep -c ': error:' $W/err))"
fi
rm -rf $W
