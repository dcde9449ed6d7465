#!/usr/bin/env bash
# Stand-in for the field devices (energiser, monitor, GPIO box); it is not their firmware.
# For any key it listens on controller/<key> and answers on wifi/<key> as a device would:
#   queryall?  -> model, volts, amps, real, joules, vin, temp, signal, armed, fw, ipaddress
#                 (and in1..in4, out1..out4 when the model is a GPIO one, "GP...")
#   model?     -> model=<model>
#   armed=N    -> armed=N once done;  outN=M -> outN=M once done
# Usage: stubs/device.sh [model]   (broker from MQTT_HOST / MQTT_PORT, default 127.0.0.1:1883)
set -u
host=${MQTT_HOST:-127.0.0.1} port=${MQTT_PORT:-1883} model=${1:-${DEVICE_MODEL:-ME9000}}
declare -A armed outs
reply() { mosquitto_pub -h "$host" -p "$port" -t "wifi/$1" -m "$2"; }
readings() {
  local key=$1 volts=$((6 + RANDOM % 2)).$((RANDOM % 10)) msg
  msg="model=$model,volts=$volts,amps=$((RANDOM % 20)),real=$((RANDOM % 10)),joules=$((RANDOM % 15))"
  msg+=",vin=12.$((RANDOM % 10)),temp=2$((RANDOM % 10)),signal=-6$((RANDOM % 10))dbi,armed=${armed[$key]:-0}"
  msg+=",fw=1.0.0,ipaddress=127.0.0.1"
  if [[ ${model^^} == GP* ]]; then
    for i in 1 2 3 4; do msg+=",in$i=$((RANDOM % 100))%,out$i=${outs[$key,$i]:-0}"; done
  fi
  reply "$key" "$msg"
}
mosquitto_sub -h "$host" -p "$port" -v -t 'controller/+' | while read -r topic payload; do
  [[ $topic == controller/* ]] || continue
  key=${topic#controller/} cmd=${payload//$'\r'/}
  case $cmd in
    'queryall?') readings "$key" ;;
    'model?') reply "$key" "model=$model" ;;
    armed=[01]) armed[$key]=${cmd#armed=}; reply "$key" "$cmd" ;;
    out[1-4]=[01p]) outs[$key,${cmd:3:1}]=${cmd#*=}; reply "$key" "$cmd" ;;
  esac
done
