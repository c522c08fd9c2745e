9b7=1,done
8b7,1
O15,true
done:
