9b5=1,done
8b5,1
4汪汪！,600
done:
g小黄
